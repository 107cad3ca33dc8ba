package app.holder;

/**
 * EventBus event: a speaker was asked to play its identification prompt.
 */
public class PlayPromptEvent {
}
