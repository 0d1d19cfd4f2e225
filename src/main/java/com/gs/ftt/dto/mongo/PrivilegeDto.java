/*
 * Holds one privilege, a resource plus its action names. It compares privileges regardless of
 * action order and can render itself as a Jackson JSON object with resource and actions keys.
 */
package com.gs.ftt.dto.mongo;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class PrivilegeDto implements Serializable {

  @Serial private static final long serialVersionUID = 1L;

  private ResourceDto resource;

  private List<String> actions;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PrivilegeDto)) return false;
    // Actions are copied into sets, so duplicates also collapse: ["find","find"] equals ["find"].
    // A null list equals only another null list.
    PrivilegeDto that = (PrivilegeDto) o;
    // action order does not matter
    return Objects.equals(resource, that.resource)
        && Objects.equals(actions == null ? null : new HashSet<>(actions),
            that.actions == null ? null : new HashSet<>(that.actions));
  }

  @Override
  public int hashCode() {
    // Hashes the same set view that equals uses, so equal objects get equal hashes whatever the
    // action order.
    return Objects.hash(resource, actions == null ? null : new HashSet<>(actions));
  }

  public ObjectNode toJsonNode() {
    ObjectNode node = JsonNodeFactory.instance.objectNode();

    // Without a resource, the "resource" key is omitted entirely.
    if (resource != null) {
      ObjectNode resourceNode = node.putObject("resource");
      resourceNode.put("db", resource.getDb());
      resourceNode.put("collection", resource.getCollection());
    }

    // The actions array is always written and stays empty when actions is null.
    ArrayNode actionsArray = node.putArray("actions");
    if (actions != null) {
      actions.forEach(actionsArray::add);
    }

    return node;
  }
}
