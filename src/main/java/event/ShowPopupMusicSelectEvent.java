package event;

/**
 * EventBus event: show the music source popup.
 */
public class ShowPopupMusicSelectEvent {
}
