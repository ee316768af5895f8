package com.valnorex.sky.services.job.manager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.retry.annotation.EnableRetry;

/**
 * Starts the Job Manager. The scan covers com.valnorex.sky, so the stand-ins in stubs/ are found
 * too; the data source and transaction manager come from Spring Boot's JDBC support.
 */
@SpringBootApplication(scanBasePackages = "com.valnorex.sky")
@Import(JobManagerConfig.class)
@EnableRetry
public class JobManagerApplication {

  public static void main(String[] args) {
    SpringApplication.run(JobManagerApplication.class, args);
  }
}
