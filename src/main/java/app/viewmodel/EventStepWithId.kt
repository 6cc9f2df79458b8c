package app.viewmodel

import zalbevik.android.gradehelper.realm.Attachment

/**
 * Pairs an id with an Attachment.
 */
data class EventStepWithId(val id: String, val step: Attachment)
