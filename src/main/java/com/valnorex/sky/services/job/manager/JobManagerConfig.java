package com.valnorex.sky.services.job.manager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

@ComponentScan
@EnableScheduling
public class JobManagerConfig {

  /**
   * Creates a shared {@link ScheduledExecutorService} for scheduling tasks in this application.
   * Tasks can be scheduled by injecting or autowiring the service into another bean.
   *
   * @return a new executor service to be managed by the Spring container.
   */
  @Bean(destroyMethod = "shutdown")
  public ScheduledExecutorService scheduledTaskExecutor() {
    CustomizableThreadFactory factory = new CustomizableThreadFactory("scheduled-thread-");
    // Five threads are shared by every task scheduled through this executor. While five tasks are
    // running, any further task waits for a free thread. Threads are named "scheduled-thread-"
    // plus a counter.
    return Executors.newScheduledThreadPool(5, factory);
  }

}
