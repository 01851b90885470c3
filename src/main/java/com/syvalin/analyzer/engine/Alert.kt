package com.syvalin.analyzer.engine

/** One persistent issue to show the user, each with a concrete action. */
data class Alert(
    val what: String,    // co
    val where: String,   // gdzie
    val strength: String,// jak mocne
    val action: String   // co zrobić: plain step
)
