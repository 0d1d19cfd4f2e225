/*
 * Compares two versions of one collection and returns the changes as a PatchTable, or null when
 * nothing changed. Both versions are rendered to schema validator text through the injected
 * factory. Any textual difference becomes a single PatchAttr that carries both texts and both
 * tables. Indexes are then matched by name: an old index that is missing or changed gives a DROP,
 * and a new index that is missing or changed gives an ADD. Every DROP is queued before any ADD.
 */
package com.gs.ftt.utils;

import com.gs.ftt.dto.AlterOperation;
import com.gs.ftt.dto.Index;
import com.gs.ftt.dto.PatchAttr;
import com.gs.ftt.dto.PatchIndex;
import com.gs.ftt.dto.PatchTable;
import com.gs.ftt.dto.Table;
import com.gs.ftt.enums.AlterOption;
import com.gs.ftt.processors.xml.dbtypes.nosql.factory.impl.ChangeSetFactory;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Compara dos versiones de una coleccion: cambios del schema validator e indices agregados o eliminados.
 */
@Slf4j
@Component
public class DatabaseDiffUtil {

    /**
     * Used only to render each table's schema validator so the two versions can be compared as
     * plain strings.
     */
    private final ChangeSetFactory changeSetFactory;

    public DatabaseDiffUtil(ChangeSetFactory changeSetFactory) {
        this.changeSetFactory = changeSetFactory;
    }

    /**
     * @return los cambios de la coleccion, o null si no cambio
     */
    public PatchTable processTableChanges(Table oldTable, Table newTable) {
        List<PatchAttr> patchAttrs = new LinkedList<>();
        String oldValidator = changeSetFactory.buildSchemaValidator(oldTable);
        String newValidator = changeSetFactory.buildSchemaValidator(newTable);
        // The comparison is on the whole text, so any difference in the rendered validator counts
        // as a change, and a null old validator would throw here.
        if (!oldValidator.equals(newValidator)) {
            patchAttrs.add(PatchAttr.builder().leftValue(oldValidator).rightValue(newValidator)
                    .oldTableRef(oldTable).newTableRef(newTable).build());
        }

        // Both maps keep the declaration order of the indexes, so the patch lists DROP and ADD
        // operations in model order.
        Map<String, Index> oldIndexs = indexsByName(oldTable);
        Map<String, Index> newIndexs = indexsByName(newTable);
        List<PatchIndex> patchIndexs = new LinkedList<>();
        oldIndexs.forEach((name, oldIndex) -> {
            Index newIndex = newIndexs.get(name);
            // For example, an old index A on (x ascending) and a new A on (x descending) fail
            // sameKeys, so A is dropped here and added again in the next loop.
            if (newIndex == null || !sameKeys(oldIndex, newIndex)) {
                patchIndexs.add(patchIndex(AlterOption.DROP, oldIndex, null));
            }
        });
        // Because this loop runs after the drop loop, all DROPs precede all ADDs. An index that
        // keeps its keys but is renamed appears as a DROP of the old name plus an ADD of the new
        // one.
        newIndexs.forEach((name, newIndex) -> {
            Index oldIndex = oldIndexs.get(name);
            if (oldIndex == null || !sameKeys(oldIndex, newIndex)) {
                patchIndexs.add(patchIndex(AlterOption.ADD, null, newIndex));
            }
        });

        // Callers must handle null, which means neither the validator nor any index differs.
        if (patchAttrs.isEmpty() && patchIndexs.isEmpty()) {
            return null;
        }
        log.info("Cambios en la coleccion {}: validator={}, indices={}", newTable.getTableName(), !patchAttrs.isEmpty(), patchIndexs.size());
        return PatchTable.builder().tableName(newTable.getTableName()).patchAttrs(patchAttrs).patchIndexs(patchIndexs).build();
    }

    /**
     * A null index list is treated as empty, and when two indexes share a name the first one is
     * kept.
     */
    private static Map<String, Index> indexsByName(Table table) {
        return Optional.ofNullable(table.getIndexs()).orElse(List.of()).stream()
                .collect(Collectors.toMap(Index::getIndexName, Function.identity(), (first, second) -> first,
                        LinkedHashMap::new));
    }

    /**
     * Columns are compared in order as "name:sortOrder:indexType" strings, so swapping two columns
     * counts as a change. Uniqueness is compared with Objects.equals, so two nulls match but true
     * and null do not, and no other index attribute is considered.
     */
    private static boolean sameKeys(Index oldIndex, Index newIndex) {
        Function<Index, List<String>> keys = index -> index.getColumnNames().stream()
                .map(column -> column.getName() + ":" + column.getSortOrder() + ":" + column.getIndexType())
                .toList();
        return keys.apply(oldIndex).equals(keys.apply(newIndex)) && Objects.equals(oldIndex.getIsUnique(), newIndex.getIsUnique());
    }

    /**
     * A DROP carries only the previous index and an ADD carries only the modified one; the other
     * side is passed as null.
     */
    private static PatchIndex patchIndex(AlterOption option, Index previousIndex, Index modifiedIndex) {
        return PatchIndex.builder().alterOperation(AlterOperation.builder().alterOption(option).build())
                .previousIndex(previousIndex).modifiedIndex(modifiedIndex).build();
    }
}
