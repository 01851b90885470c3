package com.syvalin.analyzer.engine

/** Relacja widocznego AP do sieci, do której telefon jest zalogowany. */
enum class WifiRelation { CURRENT_AP, OTHER_VISIBLE_AP, UNKNOWN }
