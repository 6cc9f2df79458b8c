/*
 * Pairs an optional list of events with an optional subject.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.Event
import zalbevik.android.gradehelper.realm.Subject

data class EventsWithSubject(
    val events: List<Event>?,
    val subject: Subject?
)
