/*
 * Removes a stored slave by id, as SensorsPresenter does after approval.
 */
package com.landalix.wsdevreg.management

interface SlaveDaoManager {
    fun remove(id: Int)
}
