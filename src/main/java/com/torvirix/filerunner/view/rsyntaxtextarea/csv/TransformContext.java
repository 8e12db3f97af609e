/*
 * Immutable settings handed to each transformer: the current database context if there is one, the
 * chosen text style, and whether the output is for the dialog preview or the final result.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv;

import com.torvirix.filerunner.sql.DatabaseContext;

import java.util.Optional;

public class TransformContext
{
   private final Optional<DatabaseContext> currentContext;
   private final TextStyle style;
   private final boolean preview;

   TransformContext(Optional<DatabaseContext> currentContext, TextStyle style, boolean preview)
   {
      this.currentContext = currentContext;
      this.style = style;
      this.preview = preview;
   }

   public Optional<DatabaseContext> getCurrentContext()
   {
      return currentContext;
   }

   public TextStyle getStyle()
   {
      return style;
   }

   public boolean isPreview()
   {
      return preview;
   }
   
   
}
