/*
 * Tracks registered page objects in the order they were last registered, under one lock. current
 * returns the newest of them, and finishAll finishes the open activities among them.
 */
package activity

import android.app.Activity

/**
 * Keeps the open activities (and other registered page objects) in the order they came.
 */
object ActivityStack {
    private val items = ArrayList<Any>()

    @JvmStatic
    fun register(item: Any) {
        synchronized(items) {
            // Removing before adding moves a re-registered item to the top instead of listing it
            // twice.
            items.remove(item)
            items.add(item)
        }
    }

    @JvmStatic
    fun unregister(item: Any) {
        synchronized(items) {
            items.remove(item)
        }
    }

    /**
     * The last registered object, or null when none is left.
     */
    @JvmStatic
    fun current(): Any? {
        synchronized(items) {
            return items.lastOrNull()
        }
    }

    /**
     * Finishes every registered activity that is not already finishing and empties the stack.
     */
    @JvmStatic
    fun finishAll() {
        val copy: List<Any>
        synchronized(items) {
            // The copy lets finish run outside the lock, so callbacks that unregister during
            // finishing cannot deadlock or change the list while it is being walked.
            copy = ArrayList(items)
            items.clear()
        }
        for (item in copy) {
            if (item is Activity && !item.isFinishing) {
                item.finish()
            }
        }
    }
}
