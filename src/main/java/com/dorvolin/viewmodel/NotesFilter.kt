/*
 * Defines six constants, from ALL to DONE, with no fields or behaviour.
 */
package com.dorvolin.viewmodel

enum class NotesFilter {
    ALL, TODAY, REMINDERS, OVERDUE, IDEAS, DONE
}
