/*
 * Declares four operations over parsed database object groups of two kinds, SCH and DBA. Each
 * major-version method takes one group. Each patch method takes an old group and a new group of
 * the same kind.
 */
package com.gs.ftt.processors.xml.service;

import com.gs.ftt.processors.xml.factory.impl.DatabaseObjectsGroupDBA;
import com.gs.ftt.processors.xml.factory.impl.DatabaseObjectsGroupSCH;

import jakarta.xml.bind.JAXBException;

import java.io.IOException;

public interface IDataBaseHandler {
    void processMajorVersion(DatabaseObjectsGroupSCH databaseObjectsGroupSCH) throws JAXBException, IOException;
    void processPatchVersionSCH(DatabaseObjectsGroupSCH oldObjectsGroup, DatabaseObjectsGroupSCH newObjectsGroup) throws JAXBException, IOException;
    void processMajorDbaVersion(DatabaseObjectsGroupDBA databaseObjectsGroupDBA) throws JAXBException, IOException;
    void processPatchVersionDBA(DatabaseObjectsGroupDBA oldObjectsGroup, DatabaseObjectsGroupDBA newObjectsGroup) throws JAXBException, IOException;
}
