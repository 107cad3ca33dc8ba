package app.holder;

/**
 * EventBus event: show (or move on from) the multi-speaker list tips.
 */
public class ShowEzplayTipsEvent {
}
