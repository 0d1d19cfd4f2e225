package com.gs.ftt.processors.xml.factory.impl;

import com.gs.ftt.dto.ScriptTemplateDto;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

/**
 * Groups the script templates (users, roles and grants) handled together.
 */
@Data
public class DatabaseObjectsGroupDBA {

  /**
   * Starts as an empty list rather than null, unless the generated setter replaces it.
   */
  private List<ScriptTemplateDto> objects = new LinkedList<>();
}
