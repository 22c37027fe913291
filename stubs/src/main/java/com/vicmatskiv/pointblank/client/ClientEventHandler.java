// Stand-in for Point Blank's ClientEventHandler: only what this project calls.
package com.vicmatskiv.pointblank.client;

import net.minecraft.world.entity.LivingEntity;

/** The entity Point Blank's gun renderer draws a gun for. */
public final class ClientEventHandler {
    static LivingEntity currentEntityLiving;

    private ClientEventHandler() {}
}
