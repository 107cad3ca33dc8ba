package event;

/**
 * EventBus event: open the main screen of the selected single speaker.
 */
public class StartSingleControlledDeviceEvent {
}
