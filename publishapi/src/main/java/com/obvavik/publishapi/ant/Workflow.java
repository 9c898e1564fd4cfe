package com.obvavik.publishapi.ant;

import org.jspecify.annotations.Nullable;

/**
 * The nested workflow element of the upload task: the workflow the uploaded files get.
 */
public class Workflow {

  @Nullable String status = null;
  @Nullable String priority = null;
  @Nullable String assignedto = null;

  public @Nullable String getStatus() { return this.status; }
  public @Nullable String getPriority() { return this.priority; }
  public @Nullable String getAssignedto() { return this.assignedto; }

  public void setStatus(String status) { this.status = status; }
  public void setPriority(String priority) { this.priority = priority; }
  public void setAssignedto(String assignedto) { this.assignedto = assignedto; }

}
