/*
 * Stand-in for an ad network's content ad (no SDK): it never has an ad, and on load hands on to
 * the next fallback network (see NoFillAdNetwork).
 */
package com.mivorio.dev27966.app206587;

public class MillennialMediaAd extends NoFillAdNetwork {
}
