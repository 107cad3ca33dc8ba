package event;

/**
 * EventBus event: open the speaker configuration.
 */
public class ConfigureSpeakersEvent {
}
