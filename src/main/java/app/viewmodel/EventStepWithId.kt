/*
 * Pairs an attachment step with the id of its event.
 */
package app.viewmodel

import zalbevik.android.gradehelper.realm.Attachment

data class EventStepWithId(val eventId: String, val step: Attachment)
