package event;

/**
 * EventBus event: the settings menu asks to ungroup the speakers.
 */
public class UngroupFromMenuEvent {
}
