package com.landalix.wsdevreg

import com.landalix.wsdevreg.backendcomm.CentralUnit
import com.landalix.wsdevreg.backendcomm.Comm

/**
 * RegisterActivity's screen and flow, sending the stored unit to the backend's archive call.
 */
class ArchiveActivity : RegisterActivity() {
    override fun upload(comm: Comm, centralUnit: CentralUnit): Int = comm.archiveDevice(centralUnit)

    override val doneText = R.string.f_archived
}
