// Stand-in for Mojang authlib's ProfileResult: only what this project calls.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

/** A profile looked up from the session service. */
public record ProfileResult(GameProfile profile) {
}
