/*
 * Interface for sending a notification about one job, identified by its UUID.
 */
package com.valnorex.sky.services.job.manager.ports;

import java.util.UUID;

public interface JobStatusChangeNotificationPort {
    void sendNotification(UUID jobId);
}
