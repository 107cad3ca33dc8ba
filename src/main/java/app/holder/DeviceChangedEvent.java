package app.holder;

/**
 * EventBus event: a device's state or the device list changed; screens refresh.
 */
public class DeviceChangedEvent {
}
