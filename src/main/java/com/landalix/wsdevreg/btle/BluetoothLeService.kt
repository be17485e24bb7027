package com.landalix.wsdevreg.btle

const val ACTION_CONNECTION_STATUS = "connectionstatus"
const val ACTION_REGISTER = "registerslave"
const val ACTION_REMOVE = "actionremove"
const val ACTION_DATA = "actiondata"

const val ACTION_DEPLOY_STATUS = "deploystatus"
const val ACTION_REMOVE_STATUS = "removestatus"

/**
 * Three seconds, in milliseconds.
 */
const val NO_SIGNAL_DELAY = 1000L * 3
const val ADDRESS_EXTRA = "address"
const val SLAVE_ID = "slaveid"
const val SLAVE_TYPE = "slavetype"

const val STATUS_CONNECTED = "connected"
const val STATUS_REMOVED = "removed"
const val STATUS_DEPLOYED = "depoloyed"

const val SD_UNKOWN = 0x00
const val SD_REGISTERED = 0x01
const val SD_ERROR = 0x02
const val SD_TEMP_MON = 0x03

/**
 * SR_ codes reuse the same numbers as SD_ codes, so the two sets must not be mixed.
 */
const val SR_ERROR = 0x00
const val SR_REMOVED = 0x01
const val SR_404 = 0x02
const val SR_FUL_REG = 0x03
