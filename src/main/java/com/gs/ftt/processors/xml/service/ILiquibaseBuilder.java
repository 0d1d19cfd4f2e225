/*
 * Declares builders that each turn a change-set id and a list of DTOs into one Liquibase
 * DatabaseChangeLog. They cover tables, indexes, column, attribute and index patches, sequences,
 * users, roles, grants and privileges. The v2 and drop variants take the mongo update wrapper
 * types instead of the plain DTOs. Two overloads build a master change log from a set of file
 * paths, and one of them also carries existing include entries.
 */
package com.gs.ftt.processors.xml.service;

import com.gs.ftt.dto.GrantDto;
import com.gs.ftt.dto.Index;
import com.gs.ftt.dto.PatchAttr;
import com.gs.ftt.dto.PatchColumn;
import com.gs.ftt.dto.PatchIndex;
import com.gs.ftt.dto.RoleDto;
import com.gs.ftt.dto.SequenceXmlDto;
import com.gs.ftt.dto.Table;
import com.gs.ftt.dto.UserDto;
import com.gs.ftt.dto.mongo.GrantUpdateWrapper;
import com.gs.ftt.dto.mongo.PrivilegeUpdateWrapper;
import com.gs.ftt.dto.mongo.RoleUpdateWrapper;
import com.gs.ftt.dto.mongo.UserUpdateWrapper;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;

import java.util.List;
import java.util.Set;

public interface ILiquibaseBuilder {
    DatabaseChangeLog liquibaseTablesBuilder(String changeSetId, List<Table> newTables);
    DatabaseChangeLog liquibaseIndexesBuilder(String changeSetId, List<Index> indexs);
    DatabaseChangeLog liquibasePatchColumnBuilder(String changeSetId, List<PatchColumn> patchColumns);
    /**
     * Add and drop index builders take the same PatchIndex list type. LiquibaseBuilderImpl filters
     * each list by alter option, so one mixed list can be passed to both.
     */
    DatabaseChangeLog liquibasePatchAddIndexBuilder(String changeSetId, List<PatchIndex> patchIndexs);
    DatabaseChangeLog liquibasePatchDropIndexBuilder(String changeSetId, List<PatchIndex> patchIndexs);
    DatabaseChangeLog liquibaseMasterChangeLogBuilder(Set<String> filesPath);
    /**
     * Existing includes arrive as untyped Objects alongside the new paths. LiquibaseBuilderImpl
     * casts them to include entries before merging the two.
     */
    DatabaseChangeLog liquibaseMasterChangeLogBuilder(List<Object> existingIncludes, Set<String> filesPath);
    DatabaseChangeLog liquibasePatchAttrBuilder(String changeSetId, List<PatchAttr> patchAttrs);
    DatabaseChangeLog liquibaseSequenceBuilder(String changeSetId,List<SequenceXmlDto> createSequences);
    DatabaseChangeLog liquibaseUserBuilder(String changeSetId, List<UserDto> createUsers);
    DatabaseChangeLog liquibaseUserBuilderv2(String changeSetId, List<UserUpdateWrapper> createUsers);
    DatabaseChangeLog liquibaseRoleBuilder(String changeSetId, List<RoleDto> createRoles);
    DatabaseChangeLog liquibaseRoleBuilderv2(String changeSetId, List<RoleUpdateWrapper> createRoles);
    DatabaseChangeLog liquibaseRoleDrop(String changeSetId, List<RoleUpdateWrapper> dropRoles);
    DatabaseChangeLog liquibaseUserDrop(String changeSetId, List<UserUpdateWrapper> dropUsers);
    DatabaseChangeLog liquibaseGrantBuilder(String changeSetId, List<GrantDto> createGrants);
    DatabaseChangeLog liquibaseGrantBuilderv2(String changeSetId, List<GrantUpdateWrapper> createGrants);

    DatabaseChangeLog liquibaseGrantDrop(String changeSetId, List<GrantUpdateWrapper> dropGrants);
    DatabaseChangeLog liquibasePrivelegeDrop(String changeSetId, List<PrivilegeUpdateWrapper> dropPrivilege);

    DatabaseChangeLog liquibasePrivilageBuilderv2(String changeSetId, List<PrivilegeUpdateWrapper> createPrivilage);
}
