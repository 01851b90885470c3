/*
 * Classifies an installed app by matching its package name exactly against a fixed set of
 * candidate names, and classifies the recorded installer package into one of three evidence
 * levels. The functions keep no state between calls. Callers may pass their own candidate set in
 * place of the built-in one.
 */
package com.syvalin.analyzer.sensors

object PackageIndicatorPolicy {
    enum class InstallerEvidence { KNOWN_PLAY_INSTALLER, OTHER_INSTALLER, UNKNOWN }
    /**
     * The default set for isCandidate. Names match only as whole, case-sensitive strings, so a
     * package that merely starts with one of these prefixes is not matched.
     */
    val legacyCandidates: Set<String> = setOf(
            "com.nso.pegasus", "com.nso.group", "com.qtechnologies",
            "com.intellexa.alien", "com.cytrox.alien", "com.paragon.graphite", "com.paragonsolutions",
            "com.gamma.finfisher", "com.gamma.finspy", "com.ht.rcs", "com.hackingteam", "it.davinci.rcs",
            "com.mspy.android", "com.flexispy", "com.cocospy", "net.xnspy", "com.hoverwatch",
            "com.thetruthspy", "com.android.spyapp", "com.copy9", "com.spyera", "com.spy24",
            "com.phonesheriff", "com.mobiletracker", "com.spyzie.phone.tracker", "com.fonemonitor",
            "com.spyhuman", "com.ispyoo", "com.snoopza", "com.appspy", "com.ownspy", "com.channelapps.mspy",
            "com.spytech", "com.wt.spy", "com.spylive360", "com.m.cooper",
            "com.android.service", "com.rmt.android", "com.droidjack", "com.androrat", "com.ahmyth.rat",
            "com.spynote.rat", "com.craxsrat", "com.covid.tracker", "com.flashlight.led", "com.virus",
            "com.system.screenrecord", "com.android.system.screen", "com.globalscreenrecorder",
            "com.tealoran", "com.anatsa", "com.damageus", "com.grandoreiro", "com.sharkbot",
            "com.vultur", "com.rilide", "com.hiton", "com.windoffer",
            "com.lightspy", "com.valleyrat", "com.jokerspy", "com.zkrat", "com.buildclient", "com.evilerr",
            "com.ransomexx", "com.intellexa.phoenyx", "com.modlishka", "com.lazarus", "com.dcrat",
            "com.indian.cobra"
    )
    /**
     * A blank name returns false without checking the set. For example, "com.flexispy" matches,
     * but "com.flexispy.app" and "COM.FLEXISPY" do not.
     */
    fun isCandidate(packageName: String, candidates: Set<String> = legacyCandidates): Boolean = packageName.isNotBlank() && candidates.contains(packageName)
    fun trustedByName(packageName: String): Boolean = false
    /**
     * A null or empty installer gives UNKNOWN. Only the exact Play Store package gives
     * KNOWN_PLAY_INSTALLER. Any other string, including sideloading installers, gives
     * OTHER_INSTALLER.
     */
    fun installerEvidence(installer: String?): InstallerEvidence = when {
        installer.isNullOrEmpty() -> InstallerEvidence.UNKNOWN
        installer == "com.android.vending" -> InstallerEvidence.KNOWN_PLAY_INSTALLER
        else -> InstallerEvidence.OTHER_INSTALLER
    }
}
