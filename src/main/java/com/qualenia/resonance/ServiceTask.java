package com.qualenia.resonance;

public final class ServiceTask implements Runnable {
    public final int id;
    public final TimerForegroundService service;

    public ServiceTask(TimerForegroundService service, int id) {
        this.id = id;
        this.service = service;
    }

    @Override
    public final void run() {

        // One Runnable class serves several service actions, chosen by id; any id outside 0 to 4
        // takes the default branch.
        switch (id) {
            case 0:
                TimerForegroundService$startTickLoop$1.b(service);
                break;
            case 1:
                TimerForegroundService.g(service);
                break;
            case 2:
                TimerForegroundService.e(service);
                break;
            case 3:
                TimerForegroundService.b(service);
                break;
            case 4:
                TimerForegroundService.a(service);
                break;
            default:
                TimerForegroundService.c(service);
                break;
        }
    }
}
