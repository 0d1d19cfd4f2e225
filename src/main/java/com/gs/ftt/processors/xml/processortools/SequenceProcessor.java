package com.gs.ftt.processors.xml.processortools;

import com.gs.ftt.configuration.ConfigValues;
import com.gs.ftt.configuration.LiquibaseProcessingException;
import com.gs.ftt.dto.SequenceXmlDto;
import com.gs.ftt.dto.XMLOutput;
import com.gs.ftt.processors.xml.service.ILiquibaseBuilder;
import com.gs.ftt.processors.xml.service.impl.AbstractXMLManagementImpl;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;

import jakarta.xml.bind.JAXBException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * SequenceProcessor is responsible for processing a list of SequenceXmlDto and managing
 * the associated Liquibase change logs to apply the corresponding sequence-related changes.
 * <p>
 * This class interacts with the AbstractXMLManagementImpl and ILiquibaseBuilder to generate
 * and manage Liquibase commands for sequence operations based on the input configuration.
 */
@Slf4j
@Service("SequenceProcessor")
public class SequenceProcessor {
    private AbstractXMLManagementImpl xmlManagementImpl;
    private ILiquibaseBuilder iLiquibaseBuilder;
    /**
     * Filled by buildSequenceToChangeLog and written by procesMajorSequence. It lives as long as
     * this service instance, so it must be cleared on every run.
     */
    private final List<XMLOutput> outputs;

    /**
     * Constructor for dependency injection of necessary services.
     *
     * @param xmlManagementImpl Implementation to manage XML change logs.
     * @param iLiquibaseBuilder Interface to build Liquibase change log definitions.
     */
    public SequenceProcessor(AbstractXMLManagementImpl xmlManagementImpl, ILiquibaseBuilder iLiquibaseBuilder) {
        this.xmlManagementImpl = xmlManagementImpl;
        this.iLiquibaseBuilder = iLiquibaseBuilder;
        this.outputs = new ArrayList<>();
    }

    /**
     * Processes a major sequence for database changes based on the provided list of sequence configurations.
     * This method reloads the master changelog context, builds the necessary sequence changelogs,
     * and writes them to the appropriate Liquibase output files.
     *
     * @param sequences List of SequenceXmlDto items containing the configuration for sequence operations.
     * @throws LiquibaseProcessingException If any I/O or JAXB errors occur during processing.
     */
    public void procesMajorSequence(List<SequenceXmlDto> sequences) {
        log.info("this si the sequence: {}", sequences);
        try {
            // Order matters. The master context is reloaded before addInclude registers each new
            // file, and outputs is cleared so only this call's changelogs are written.
            xmlManagementImpl.reloadMasterChangelogContext();
            this.outputs.clear();
            buildGroupChangeLogBySequence(sequences);
            // Still called when sequences is null or empty, in which case the list is empty.
            xmlManagementImpl.writeDatabaseChangeLog(this.outputs, true);
        } catch (JAXBException | IOException exception) {
            // Only JAXB and I/O failures are wrapped; runtime exceptions from the builders pass
            // through.
            throw new LiquibaseProcessingException(exception);
        }
    }

    /**
     * Builds the change log for a list of SequenceXmlDto items.
     * <p>
     * This method iterates over each sequence and processes it by constructing the
     * corresponding Liquibase change log and adding it to the output list for further processing.
     *
     * @param sequences List of SequenceXmlDto items to process.
     */
    private void buildGroupChangeLogBySequence(List<SequenceXmlDto> sequences) {
        if (sequences != null && !sequences.isEmpty()) {
            sequences.forEach(this::buildSequenceToChangeLog);
        }
    }

    /**
     * Builds the change log for a single SequenceXmlDto item.
     * <p>
     * This method creates a change log file for the provided sequence and adds it to the output list
     * for processing by Liquibase.
     *
     * @param sequence The SequenceXmlDto object containing details for the sequence change.
     */
    private void buildSequenceToChangeLog(SequenceXmlDto sequence) {
        // The file name and the changeset id use the same physical name, "_CRSEQ_" marker and
        // ConfigValues.TAG, so each file matches its id. Each sequence gets its own changelog
        // holding a one-element list.
        File fileChangelog = UtilitiesXML.buildChangeLogFile(sequence.getUserFormattedPhysicalName(),
                ConfigValues.OUTPUT_DIR_SEQUENCE, "_CRSEQ_", ConfigValues.TAG);

        this.xmlManagementImpl.addInclude(fileChangelog.getPath());
        this.outputs.add(XMLOutput.builder()
                .databaseChangeLog(this.iLiquibaseBuilder.liquibaseSequenceBuilder(
                        UtilitiesXML.buildChangeLogId(sequence.getUserFormattedPhysicalName(), "_CRSEQ_", ConfigValues.TAG),
                        List.of(sequence)))
                .xmlFile(fileChangelog)
                .build());
    }

}
