package app.holder;

/**
 * EventBus event: show the EQ page of the product main screen.
 */
public class ShowEqFragmentEvent {
}
