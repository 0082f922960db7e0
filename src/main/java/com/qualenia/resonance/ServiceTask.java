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

        // One Runnable class serves several service actions, chosen by id; any id outside 0 to 2
        // does nothing.
        switch (id) {
            case 0:
                service.updateForegroundNotification();
                break;
            case 1:
                service.playAlertSound();
                break;
            case 2:
                service.refreshOverlay();
                break;
        }
    }
}
