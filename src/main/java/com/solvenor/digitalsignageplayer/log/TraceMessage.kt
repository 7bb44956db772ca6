package com.solvenor.digitalsignageplayer.log

/**
 * Trace Messages are collected during the course of a run of this application.  When flushed to disk, they will get
 * stored, so if anything goes wrong with the app, we have a trail of execution.
 */
data class TraceMessage(val message: String, val dateTime: String, val category: String)
