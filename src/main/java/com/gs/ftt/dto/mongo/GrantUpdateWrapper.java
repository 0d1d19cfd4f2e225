/*
 * Pairs two GrantRolesDto values in one serializable object. It has no no-argument constructor, so
 * both are passed when it is built.
 */
package com.gs.ftt.dto.mongo;

import java.io.Serial;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@AllArgsConstructor
@ToString
public class GrantUpdateWrapper implements Serializable {

  @Serial
  private static final long serialVersionUID = -8215270177521633672L;

  private GrantRolesDto oldGant;
  private GrantRolesDto newGant;

}
