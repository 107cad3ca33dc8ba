package app.holder;

/**
 * EventBus event: the settings menu asks for the firmware/app update check.
 */
public class FirmwareAction {
}
