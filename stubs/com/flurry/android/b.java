/* Stand-in for the analytics SDK's session listener (obfuscated name): told when a session starts. */
package com.flurry.android;

public interface b {
    void a();
}
