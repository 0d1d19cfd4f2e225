/*
 * Checks DatabaseDiffUtil.processTableChanges, which takes the old and then the new version of a
 * collection and returns a PatchTable. A validator change shows up as old and new JSON values, and
 * index changes are matched by index name as ADD or DROP. When neither differs it returns null,
 * not an empty patch.
 */
package com.gs.ftt.utils;

import com.gs.ftt.dto.Column;
import com.gs.ftt.dto.Index;
import com.gs.ftt.dto.PatchAttr;
import com.gs.ftt.dto.PatchIndex;
import com.gs.ftt.dto.PatchTable;
import com.gs.ftt.dto.Table;
import com.gs.ftt.enums.AlterOption;
import com.gs.ftt.processors.xml.dbtypes.nosql.factory.impl.ChangeSetFactory;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Reglas con que DatabaseDiffUtil compara dos versiones de una coleccion: schema validator e indices por nombre.
 */
class DatabaseDiffUtilTest {

    private DatabaseDiffUtil diffUtil;

    @BeforeEach
    void setUp() {
        // The factory is built with a null argument, and init() is called on it before
        // DatabaseDiffUtil gets it; setUp builds a fresh pair for every test.
        ChangeSetFactory changeSetFactory = new ChangeSetFactory(null);
        changeSetFactory.init();
        diffUtil = new DatabaseDiffUtil(changeSetFactory);
    }

    @Test
    void dataTypeChangeGivesOldAndNewValidator() {
        // The first argument is the old model: NUMBER(12,2) maps to bsonType double on the left
        // side and VARCHAR2(20) to string on the right.
        PatchTable patch = diffUtil.processTableChanges(cuenta("NUMBER(12,2)", List.of()), cuenta("VARCHAR2(20)", List.of()));

        assertThat(patch.getTableName()).isEqualTo("CUENTA");
        assertThat(patch.getPatchIndexs()).isEmpty();
        PatchAttr attr = patch.getPatchAttrs().get(0);
        assertThat((String) attr.getLeftValue()).contains("\"saldo\": {\"bsonType\": \"double\"}");
        assertThat((String) attr.getRightValue()).contains("\"saldo\": {\"bsonType\": \"string\"}");
    }

    @Test
    void indexOnlyInNewModelIsAdded() {
        Index added = index("XIE2CUENTA", "saldo");

        PatchTable patch = diffUtil.processTableChanges(cuenta("NUMBER", List.of()), cuenta("NUMBER", List.of(added)));

        assertThat(patch.getPatchAttrs()).isEmpty();
        assertThat(patch.getPatchIndexs()).singleElement().satisfies(patchIndex -> {
            assertThat(patchIndex.getAlterOperation().getAlterOption()).isEqualTo(AlterOption.ADD);
            // isSameAs checks identity: the patch keeps the new model's Index object itself.
            assertThat(patchIndex.getModifiedIndex()).isSameAs(added);
        });
    }

    @Test
    void indexOnlyInOldModelIsDropped() {
        Index removed = index("XIE1CUENTA", "numero");

        PatchTable patch = diffUtil.processTableChanges(cuenta("NUMBER", List.of(removed)), cuenta("NUMBER", List.of()));

        assertThat(patch.getPatchAttrs()).isEmpty();
        assertThat(patch.getPatchIndexs()).singleElement().satisfies(patchIndex -> {
            assertThat(patchIndex.getAlterOperation().getAlterOption()).isEqualTo(AlterOption.DROP);
            // For a drop the patch keeps the old model's Index, in previousIndex rather than
            // modifiedIndex.
            assertThat(patchIndex.getPreviousIndex()).isSameAs(removed);
        });
    }

    @Test
    void sameValidatorAndIndexesGiveNoChange() {
        // NUMBER(12,2) and NUMBER(10) are expected to give the same validator, so with the same
        // index on both sides the result is null.
        assertThat(diffUtil.processTableChanges(cuenta("NUMBER(12,2)", List.of(index("XIE1CUENTA", "numero"))),
                cuenta("NUMBER(10)", List.of(index("XIE1CUENTA", "numero"))))).isNull();
    }

    /**
     * Only saldo's type and the index list vary between versions; numero stays a non-null
     * VARCHAR2(20).
     */
    private static Table cuenta(String saldoType, List<Index> indexs) {
        return Table.builder().tableName("CUENTA")
                .columns(List.of(Column.builder().name("numero").type("VARCHAR2(20)").nullable(false).build(),
                        Column.builder().name("saldo").type(saldoType).nullable(true).build()))
                .indexs(indexs).build();
    }

    private static Index index(String name, String column) {
        return Index.builder().tableName("CUENTA").indexName(name).isUnique(false)
                .columnNames(List.of(Column.builder().name(column).sortOrder("ASC").build())).build();
    }
}
