/*
 * An event item that reports the card type instead of the plain item type.
 */
package agenda

import zalbevik.android.gradehelper.realm.Event

class CardEventItem(event: Event, isEnabled: Boolean, isVisible: Boolean) :
    EventItem(event, isEnabled, isVisible) {
    override val type = AgendaItem.AgendaItemType.CARD
}
