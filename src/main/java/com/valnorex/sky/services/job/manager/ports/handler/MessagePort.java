package com.valnorex.sky.services.job.manager.ports.handler;

/**
 * Abstraction for the bits-and-pieces of the underlying messaging systems.
 *
 */
public interface MessagePort {
  /**
   * Send the payload, converted according to the 'host-type's way, to the named target.
   *
   * @param destination The named location hosted by the messaging system.
   * @param payLoad     The payload to send.
   */
  public void convertAndSend(String destination, Object payLoad);
}
