/*
 * Interface for reporting a load value together with the time it applies to.
 */
package com.valnorex.sky.services.job.manager.ports;

import java.util.Date;

public interface AutoScalingPort {
    void reportCurrentLoad(double load, Date at);
}
