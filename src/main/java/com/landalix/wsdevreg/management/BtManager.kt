package com.landalix.wsdevreg.management

/**
 * Only operation is removal by integer id; unknown-id behavior is unspecified here.
 */
interface BtManager
{
    /**
     * Removes the entry with the given id
     */
    fun remove(id: Int)
}
