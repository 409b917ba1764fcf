/*
 * Spring Boot command-line job that collects data about a VCD deployment and sends it as a report
 * through PhoneHome. run fetches the cell list once, and both the REST step and the JMX step add
 * results to one shared Deployment, the REST step first. A report is generated and sent only if
 * that Deployment holds data. Failures in fetching cells, REST collection or sending end the
 * process with status 1, while a JMX failure is only logged so the REST results still go out.
 */
package com.vmware.vcan.storm;

import com.vmware.ph.client.api.commondataformat.Payload;
import com.vmware.vcan.storm.model.Deployment;
import com.vmware.vcan.storm.outbound.PhoneHome;
import com.vmware.vcan.storm.outbound.PhoneHomeException;
import com.vmware.vcan.storm.outbound.vcd.VcdReportGenerator;
import com.vmware.vcan.storm.vcd.VcdInformationManager;
import com.vmware.vcan.storm.vcd.client.config.VcdClientProperties;
import com.vmware.vcan.storm.vcd.jmx.JmxInformationCollector;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

@SpringBootApplication
@PropertySources({
    // Loaded first, so any key that the optional external file below also sets takes that file's
    // value, as later Spring property sources win.
    @PropertySource("classpath:default.properties"),
    @PropertySource(value="file:/opt/vmware/vcloud-director/phonehome/etc/vcd_phonehome.properties", ignoreResourceNotFound=true)
})
public class ApplicationRunner implements CommandLineRunner {

   private final Logger logger = LoggerFactory.getLogger(getClass());
   private final Marker AUDIT = MarkerFactory.getMarker("AUDIT");

   @Autowired
   private VcdInformationManager vcdInformationManager;

   @Autowired
   private JmxInformationCollector jmxInformationCollector;

   @Autowired
   private PhoneHome phoneHome;

   @Autowired
   private VcdClientProperties vcdClientProperties;

   public static void main(String[] args) {
      SpringApplication.run(ApplicationRunner.class, args);
   }

   @Override
   public void run(String... strings) throws Exception {
      logger.info(AUDIT, "Retrieving VCD Deployment Data from {}", vcdClientProperties.getEndpoint());
      // The Deployment is keyed by the PhoneHome instance id, so the report can be matched to this
      // installation.
      Deployment deployment = new Deployment(phoneHome.getInstanceId());

      // Fetched once and shared: the REST step reads software versions from it and the JMX
      // collector also receives it.
      List<CellData> cellData = fetchCellData();
      addResultsCollectedViaApi(deployment, cellData);
      // Runs only after the REST step succeeded, since a REST failure has already ended the
      // process.
      addResultsCollectedViaJmx(deployment, cellData);
      deployment.addAttributes();

      // Reached with no data when, for example, both collectors added nothing; sending an empty
      // report is refused with exit status 1.
      if (!deployment.hasData()) {
         logger.error(AUDIT, "No data collected about VCD deployment, " +
                 "nothing to send to PhoneHome");
         System.exit(1);
      }

      VcdReportGenerator vcdReportGenerator = new VcdReportGenerator();
      logger.info(AUDIT, "Generating PhoneHome report");
      Payload report = vcdReportGenerator.generatePhoneHomeReport(deployment);
      sendPhoneHomeReport(report);
      // An explicit exit ends the job once the report is sent.
      System.exit(0);
   }

   private void sendPhoneHomeReport(Payload report) {
      try {
         phoneHome.send(report);
      } catch (PhoneHomeException e) {
         logger.error(AUDIT, "Failed phoning report home.");
         logger.error("Root Cause:", e);
         System.exit(1);
      }
   }

   private List<CellData> fetchCellData() {
      try {
         return vcdInformationManager.fetchCellData();
      } catch (Exception e) {
         logger.error(AUDIT, "Failed to retrieve VCD Cell data from deployment via REST API!");
         logger.error("Root Cause:", e);
         System.exit(1);
         // Never reached, because System.exit does not return; it only satisfies the return type.
         return null;
      }
   }

   private void addResultsCollectedViaJmx(Deployment deployment, List<CellData> cellData) {
      try {
         jmxInformationCollector.collectAndAddResults(deployment, cellData);
         logger.info(AUDIT, "Finished retrieving VCD information via JMX API");
      } catch (Exception e) {
         logger.error(AUDIT, "Failed to retrieve VCD information from deployment via JMX API!");
         logger.error("Root Cause:", e);
      }
   }

   private void addResultsCollectedViaApi(Deployment deployment, List<CellData> cellData) {
      try {
         vcdInformationManager.collectAndAddResults(deployment);
         deployment.setSoftwareVersion(getFirstNonNullSoftwareVersion(cellData));
         logger.info(AUDIT, "Finished retrieving VCD information via REST API");
      } catch (Exception e) {
         logger.error(AUDIT, "Failed to retrieve VCD information from deployment via REST API!");
         logger.error("Root Cause:", e);
         System.exit(1);
      }
   }

   // Returns the first version that is not blank, so cells reporting "" and then "10.1" give
   // "10.1". If none has a version, it logs an error and returns an empty string without stopping
   // the run.
   private String getFirstNonNullSoftwareVersion(List<CellData> cellData) {
      for (CellData cell : cellData) {
         if (StringUtils.isNotBlank(cell.getVcdVersion())) {
            return cell.getVcdVersion();
         }
      }
      logger.error(AUDIT, "Could not retrieve VCD Version");
      return "";
   }
}
