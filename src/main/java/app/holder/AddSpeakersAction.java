package app.holder;

/**
 * EventBus event: the settings menu asks to add speakers to the group (TabMainFragment rescans).
 */
public class AddSpeakersAction {
}
