package com.jalrenor.jfmelt.client.internal;

import java.util.List;

/**
 * Internal abstraction over the backend transport used to deliver buffered events.
 */
interface BackendClient {

  /**
   * Delivers a list of {@link BufferedEvent}s.
   *
   * @throws TransportException on delivery failure
   */
  void sendBatch(List<BufferedEvent> events) throws TransportException;

}
