/*
 * Builds Liquibase change logs by delegating the per-item work to a change-set factory and the
 * wrapping to a change-log factory. Each builder walks its input list in order and appends
 * whatever change sets the factory returns for each item to a fresh list. It then hands that list,
 * with the shared AUTHOR and TAG constants and the caller's id, to the matching DatabaseChangeLog
 * factory method. Tables, users, roles, grants and privileges expand to a list per item, merged
 * with addAll. Indexes, patches and sequences yield one change set per item.
 */
package com.gs.ftt.processors.xml.service.impl;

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
import com.gs.ftt.enums.AlterOption;
import com.gs.ftt.processors.xml.factory.IChangeSetFactory;
import com.gs.ftt.processors.xml.factory.impl.DatabaseChangeLogFactory;
import com.gs.ftt.processors.xml.schema.liquibase.core.DatabaseChangeLog;
import com.gs.ftt.processors.xml.service.ILiquibaseBuilder;
import com.gs.ftt.processors.xml.utils.UtilitiesXML;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import static com.gs.ftt.configuration.ConfigValues.AUTHOR;
import static com.gs.ftt.configuration.ConfigValues.TAG;

/**
 * A Spring component built by constructor injection, so both factories are fixed once and held in
 * final fields.
 */
@Slf4j
@Component
public class LiquibaseBuilderImpl implements ILiquibaseBuilder {

    /**
     * Produces the change sets for single items and is called once per input element by every
     * builder except the master change log overloads.
     */
    private final IChangeSetFactory changeSetFactory;
    /**
     * Wraps the collected change sets, or the include paths, into the DatabaseChangeLog that each
     * method returns.
     */
    private final DatabaseChangeLogFactory databaseChangeLogFactory;

    public LiquibaseBuilderImpl(IChangeSetFactory changeSetFactory, DatabaseChangeLogFactory databaseChangeLogFactory) {
        this.changeSetFactory = changeSetFactory;
        this.databaseChangeLogFactory = databaseChangeLogFactory;
    }

    @Override
    public DatabaseChangeLog liquibaseTablesBuilder(String changeSetId, List<Table> tables) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // A table can expand to several change sets, so addAll merges them into one list. For
        // example, two tables yielding two and three change sets give one change log holding five,
        // in input order.
        tables.forEach(table -> changesets.addAll(changeSetFactory.changeSetCreateTable(AUTHOR, TAG, table)));
        return databaseChangeLogFactory.databaseChangeLogTables(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseIndexesBuilder(String changeSetId, List<Index> indexs) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Exactly one change set is added per index, so n indexes give n change sets. Indexes
        // share the databaseChangeLogTables wrapper with tables.
        indexs.forEach(index -> changesets.add(changeSetFactory.changeSetCreateIndex(AUTHOR, TAG, index)));
        return databaseChangeLogFactory.databaseChangeLogTables(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseMasterChangeLogBuilder(Set<String> filesPath) {
        // Passes the paths straight through, so how they become include entries is decided
        // entirely by the change-log factory.
        return databaseChangeLogFactory.masterChangeLog(filesPath);
    }

    @Override
    public DatabaseChangeLog liquibaseMasterChangeLogBuilder(List<Object> includesInFile, Set<String> filesPath) {
        // The existing entries arrive as plain Objects. They are converted to the Include type
        // with UtilitiesXML.castList before masterChangeLogAddInclude combines them with the new
        // paths.
        List<DatabaseChangeLog.Include> includes = UtilitiesXML.castList(includesInFile, DatabaseChangeLog.Include.class);
        return databaseChangeLogFactory.masterChangeLogAddInclude(includes, filesPath);
    }

    @Override
    public DatabaseChangeLog liquibasePatchColumnBuilder(String changeSetId, List<PatchColumn> patchColumns) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // One change set per patched column, appended in list order and wrapped like table
        // changes.
        patchColumns.forEach(patch -> changesets.add(changeSetFactory.changeSetPatchColumn(AUTHOR, TAG, patch)));
        return databaseChangeLogFactory.databaseChangeLogTables(AUTHOR, changeSetId, TAG, changesets);

    }

    @Override
    public DatabaseChangeLog liquibasePatchAddIndexBuilder(String changeSetId, List<PatchIndex> addPatchIndexs) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();
        // Only patches whose alter option equals ADD are kept. For example, options ADD, DROP, ADD
        // give two change sets. A null alter operation or null option throws NullPointerException
        // during the filter.
        addPatchIndexs.stream()
                .filter(patch -> patch.getAlterOperation().getAlterOption().equals(AlterOption.ADD))
                .forEach(patch -> changesets.add(changeSetFactory.changeSetPatchIndex(AUTHOR, TAG, patch)));
        return databaseChangeLogFactory.databaseChangeLogTables(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibasePatchDropIndexBuilder(String changeSetId, List<PatchIndex> dropPatchIndexs) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // This mirrors the add builder: only DROP patches pass. Given the same mixed list, each
        // ADD or DROP patch lands in exactly one of the two change logs, and a patch with any
        // other option lands in neither.
        dropPatchIndexs.stream()
                .filter(patch -> patch.getAlterOperation().getAlterOption().equals(AlterOption.DROP))
                .forEach(patch -> changesets.add(changeSetFactory.changeSetPatchIndex(AUTHOR, TAG, patch)));
        return databaseChangeLogFactory.databaseChangeLogTables(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibasePatchAttrBuilder(String changeSetId, List<PatchAttr> patchAttrs) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // One change set per attribute patch, wrapped by the same tables method as columns and
        // indexes.
        patchAttrs.forEach(patch -> changesets.add(changeSetFactory.changeSetPatchAttr(AUTHOR, TAG, patch)));
        return databaseChangeLogFactory.databaseChangeLogTables(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseSequenceBuilder(String changeSetId, List<SequenceXmlDto> sequences) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // One change set per sequence. Sequences use databaseChangeLogSequence rather than the
        // tables wrapper.
        sequences.forEach(sequence -> changesets.add(changeSetFactory.changeSetCreateSequence(AUTHOR, TAG, sequence)));
        return databaseChangeLogFactory.databaseChangeLogSequence(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseUserBuilder(String changeSetId, List<UserDto> users) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Each user may expand to several change sets, merged with addAll and wrapped by
        // databaseChangeLogUsers.
        users.forEach(user -> changesets.addAll(changeSetFactory.changeSetCreateUsers(AUTHOR, TAG, user)));
        return databaseChangeLogFactory.databaseChangeLogUsers(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseUserBuilderv2(String changeSetId, List<UserUpdateWrapper> users) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Same flow as liquibaseUserBuilder, but on update wrappers through the v2 factory method
        // and with the same users wrapper.
        users.forEach(user -> changesets.addAll(changeSetFactory.changeSetCreateUsersv2(AUTHOR, TAG, user)));
        return databaseChangeLogFactory.databaseChangeLogUsers(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseRoleBuilder(String changeSetId, List<RoleDto> roles) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Each role may expand to several change sets. These are merged and wrapped by
        // databaseChangeLogRole.
        roles.forEach(rol -> changesets.addAll(changeSetFactory.changeSetCreateRole(AUTHOR, TAG, rol)));
        return databaseChangeLogFactory.databaseChangeLogRole(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseRoleBuilderv2(String changeSetId, List<RoleUpdateWrapper> roles) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // The v2 role flow differs from liquibaseRoleBuilder only in input type and factory
        // method.
        roles.forEach(rol -> changesets.addAll(changeSetFactory.changeSetCreateRolev2(AUTHOR, TAG, rol)));
        return databaseChangeLogFactory.databaseChangeLogRole(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseRoleDrop(String changeSetId, List<RoleUpdateWrapper> roles) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Role drops share databaseChangeLogRole with role creation; only the factory method
        // differs.
        roles.forEach(rol -> changesets.addAll(changeSetFactory.changeSetDropRole(AUTHOR, TAG, rol)));
        return databaseChangeLogFactory.databaseChangeLogRole(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseGrantDrop(String changeSetId, List<GrantUpdateWrapper> grants) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Each grant wrapper may expand to several drop change sets, wrapped by
        // databaseChangeLogGrant.
        grants.forEach(rol -> changesets.addAll(changeSetFactory.changeSetDropGrant(AUTHOR, TAG, rol)));
        return databaseChangeLogFactory.databaseChangeLogGrant(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibasePrivelegeDrop(String changeSetId, List<PrivilegeUpdateWrapper> grants) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Privilege drops are also wrapped by databaseChangeLogGrant, as are privilege creations
        // in liquibasePrivilageBuilderv2.
        grants.forEach(rol -> changesets.addAll(changeSetFactory.changeSetDropPrivilege(AUTHOR, TAG, rol)));
        return databaseChangeLogFactory.databaseChangeLogGrant(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseUserDrop(String changeSetId, List<UserUpdateWrapper> users) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Dropped users are merged per wrapper and placed in a change log built by
        // databaseChangeLogRole.
        users.forEach(usr -> changesets.addAll(changeSetFactory.changeSetDropUser(AUTHOR, TAG, usr)));
        return databaseChangeLogFactory.databaseChangeLogRole(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseGrantBuilder(String changeSetId, List<GrantDto> grants) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Each GrantDto may expand to several change sets, merged in input order into a grant
        // change log.
        grants.forEach(grant -> changesets.addAll(changeSetFactory.changeSetCreateGrant(AUTHOR, TAG, grant)));
        return databaseChangeLogFactory.databaseChangeLogGrant(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibaseGrantBuilderv2(String changeSetId, List<GrantUpdateWrapper> grants) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // The v2 grant flow takes update wrappers and uses the same grant wrapper as
        // liquibaseGrantBuilder.
        grants.forEach(grant -> changesets.addAll(changeSetFactory.changeSetCreateGrantv2(AUTHOR, TAG, grant)));
        return databaseChangeLogFactory.databaseChangeLogGrant(AUTHOR, changeSetId, TAG, changesets);
    }

    @Override
    public DatabaseChangeLog liquibasePrivilageBuilderv2(String changeSetId, List<PrivilegeUpdateWrapper> grants) {
        List<DatabaseChangeLog.ChangeSet> changesets = new LinkedList<>();

        // Privilege creations are merged per wrapper and wrapped by databaseChangeLogGrant, the
        // same method as the grant and privilege drops.
        grants.forEach(grant -> changesets.addAll(changeSetFactory.changeSetCreatePrivilegev2(AUTHOR, TAG, grant)));
        return databaseChangeLogFactory.databaseChangeLogGrant(AUTHOR, changeSetId, TAG, changesets);
    }
}
