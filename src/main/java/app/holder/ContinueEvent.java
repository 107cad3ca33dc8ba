package app.holder;

/**
 * EventBus event: the first-use guide was confirmed with Continue.
 */
public class ContinueEvent {
}
