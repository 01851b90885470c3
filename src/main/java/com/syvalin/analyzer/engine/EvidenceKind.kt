package com.syvalin.analyzer.engine

/** Evidence kinds keep measurement, context and readiness semantically separate. */
enum class EvidenceKind { MEASUREMENT, CONTEXT, READINESS, DEVICE_AUDIT }
