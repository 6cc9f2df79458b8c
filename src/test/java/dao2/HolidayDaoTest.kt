/*
 * Runs HolidayDao against the default Realm for the user id "user". insert must return the id, and
 * update must return the number of rows replaced, including 0 for an id never stored. delete must
 * return true and remove the row.
 */
package dao2

import io.realm.Realm
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zalbevik.android.gradehelper.realm.Holiday
import java.time.LocalDate

/** The rules the holiday repository rests on: a stored row is found, an update replaces it, a delete removes it. */
@RunWith(RobolectricTestRunner::class)
class HolidayDaoTest {

    @Test
    fun insertUpdateAndDeleteAHoliday() = runBlocking {
        val dao = HolidayDao(Realm.getDefaultInstance(), "user")
        val winter = Holiday("winter", null, "Winter", LocalDate.of(2026, 12, 21), LocalDate.of(2027, 1, 3), true)

        assertEquals("winter", dao.insert(winter))
        assertEquals(1, dao.update(winter.copy(name = "Winter break")))
        // getAll is filtered by id, so other rows in the store do not affect the check.
        assertEquals(listOf("Winter break"), dao.getAll().filter { it.id == "winter" }.map { it.name })
        assertEquals(0, dao.update(winter.copy(id = "missing")))

        assertTrue(dao.delete(winter))
        assertTrue(dao.getAll().none { it.id == "winter" })
    }
}
