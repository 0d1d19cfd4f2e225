/*
 * Declares builders that turn data inputs into Liquibase change logs: load data from a list,
 * delete data from a list of document infos, and a run command from a single operation info. Two
 * further overloads build a master change log over file paths.
 */
package com.gs.ftt.processors.xml.service;

import com.gs.ftt.dto.DeleteDocumentInfo;
import com.gs.ftt.dto.mongo.DMLDataChangeSetv2;
import com.gs.ftt.dto.mongo.OperationDocumentInfo;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;

import java.util.List;
import java.util.Set;

public interface ILiquibaseDMLDataBuilder {
    DatabaseChangeLog liquibaseLoadDataBuilder(String changeSerId, List<DMLDataChangeSetv2> loadDataChangeSetv2List);
    DatabaseChangeLog liquibaseDeleteDataBuilder(String changeSerId, List<DeleteDocumentInfo> deleteDocumentInfos);
    DatabaseChangeLog liquibaseRunCommandDataBuilder(String changeSerId, OperationDocumentInfo operationDocumentInfo);
    DatabaseChangeLog liquibaseMasterChangeLogBuilder(Set<String> filesPath);
    DatabaseChangeLog liquibaseMasterChangeLogBuilder(List<Object> includesInFile, Set<String> filesPath);

}
