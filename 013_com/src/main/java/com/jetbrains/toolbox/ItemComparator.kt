/*
 * Orders ProjectState items for sorting: compare puts the newer createdAt first and breaks ties by
 * name, while compareFoldersFirst puts enabled items ahead of disabled ones, sorts two enabled
 * items by name alone and falls back to compare for two disabled items.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class ItemComparator private constructor() {
   constructor(marker: DefaultConstructorMarker?) : this()

   fun compare(project1: ProjectState, project2: ProjectState) = if (project1.getCreatedAt() == project2.getCreatedAt()) {
      this.compareIds(project1, project2);
   } else {
      project2.getCreatedAt().compareTo(project1.getCreatedAt());
   }

   fun compareIds(project1: ProjectState, project2: ProjectState) = project1.getName().compareTo(project2.getName());

   fun compareFoldersFirst(project1: ProjectState, project2: ProjectState) = if (project1.isEnabled() && project2.isEnabled()) {
      this.compareIds(project1, project2);
   } else if (project1.isEnabled() && !project2.isEnabled()) {
      -1;
   } else if (!project1.isEnabled() && project2.isEnabled()) {
      1;
   } else {
      this.compare(project1, project2);
   }
}
