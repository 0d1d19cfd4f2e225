/*
 * Groups a user template, a role template and a grant template into one serializable object.
 */
package com.gs.ftt.dto.mongo;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.javers.core.metamodel.annotation.Entity;
import org.javers.core.metamodel.annotation.Id;

@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
@Entity
public class ObjectsDto implements Serializable {

  @Serial
  private static final long serialVersionUID = 509333756104751669L;

  /**
   * Javers uses the users template as this entity's identity when comparing snapshots.
   */
  @Id
  private ScriptTemplateUser users;
  private ScriptTemplateRole roles;
  private ScriptTemplateGrant grants;

}
