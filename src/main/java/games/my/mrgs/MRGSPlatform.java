/*
 * Store platform of the build, which picks the billing and Facebook implementations.
 */
package games.my.mrgs;

/**
 * The store platform the game is built for; it picks the billing and Facebook implementations.
 */
public enum MRGSPlatform {
    ANDROID,
    AMAZON,
    FACEBOOK_CLOUD,
    HUAWEI,
    SAMSUNG
}
