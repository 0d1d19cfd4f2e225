/*
 * Builds Liquibase change logs for data operations. It asks a DML change-set factory for change
 * sets and wraps them, with the shared AUTHOR and TAG constants and the caller's id, through
 * databaseChangeLogTables. Load and delete builders map each list element to one change set. The
 * run-command builder always yields exactly one change set. The master change log overloads
 * delegate the same way as those in LiquibaseBuilderImpl.
 */
package com.gs.ftt.processors.xml.service.impl;

import com.gs.ftt.dto.DeleteDocumentInfo;
import com.gs.ftt.dto.mongo.DMLDataChangeSetv2;
import com.gs.ftt.dto.mongo.OperationDocumentInfo;
import com.gs.ftt.processors.xml.factory.IChangeSetDMLDataFactory;
import com.gs.ftt.processors.xml.factory.impl.DatabaseChangeLogFactory;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.service.ILiquibaseDMLDataBuilder;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import static com.gs.ftt.configuration.ConfigValues.AUTHOR;
import static com.gs.ftt.configuration.ConfigValues.TAG;

@Slf4j
@Component
public class LiquibaseDMLDataBuilderImpl implements ILiquibaseDMLDataBuilder {

    /**
     * Supplies the load, delete and run-command change sets, so all three data builders go through
     * it. It is assigned only in the constructor.
     */
    private IChangeSetDMLDataFactory changeSetLoadDataFactory;
    private DatabaseChangeLogFactory databaseChangeLogFactory;

    public LiquibaseDMLDataBuilderImpl(IChangeSetDMLDataFactory changeSetLoadDataFactory, DatabaseChangeLogFactory databaseChangeLogFactory) {
        this.changeSetLoadDataFactory = changeSetLoadDataFactory;
        this.databaseChangeLogFactory = databaseChangeLogFactory;
    }

    @Override
    public DatabaseChangeLog liquibaseLoadDataBuilder(String changeSerId, List<DMLDataChangeSetv2> loadDataChangeSets) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // n load-data inputs give n change sets in input order. An empty list still produces a
        // change log, built from an empty change-set list.
        loadDataChangeSets.forEach(loadData -> changesets.add(changeSetLoadDataFactory.changeSetLoadData(AUTHOR, TAG, loadData)));
        return databaseChangeLogFactory.databaseChangeLogTables(AUTHOR, changeSerId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseDeleteDataBuilder(String changeSerId, List<DeleteDocumentInfo> deleteDocumentInfos) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Each delete document info maps to one delete change set, wrapped the same way as load
        // data.
        deleteDocumentInfos.forEach(loadData -> changesets.add(changeSetLoadDataFactory.changeSetDeleteData(AUTHOR, TAG, loadData)));
        return databaseChangeLogFactory.databaseChangeLogTables(AUTHOR, changeSerId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseRunCommandDataBuilder(String changeSerId, OperationDocumentInfo rcmdDocumentInfos) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // One operation info gives a change log with a single change set, unlike the list-based
        // load and delete builders.
        changesets.add(changeSetLoadDataFactory.changeSetRunCommandData(AUTHOR, TAG, rcmdDocumentInfos));
        return databaseChangeLogFactory.databaseChangeLogTables(AUTHOR, changeSerId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseMasterChangeLogBuilder(Set<String> filesPath) {
        // Passes the paths straight to the change-log factory.
        return databaseChangeLogFactory.masterChangeLog(filesPath);
    }
    @Override
    public DatabaseChangeLog liquibaseMasterChangeLogBuilder(List<Object> includesInFile, Set<String> filesPath){
        // The untyped existing entries are cast to Include with UtilitiesXML.castList before being
        // combined with the new paths.
        List<DatabaseChangeLog.Include> includes = UtilitiesXML.castList(includesInFile, DatabaseChangeLog.Include.class);
        return databaseChangeLogFactory.masterChangeLogAddInclude(includes, filesPath);
    }

}
