/*
 * Mutable holder tying a command id and a scope to a binding string. The copy constructor copies
 * all three fields, while toString shows only the id and the binding.
 */
package com.torvirix.filerunner.core;

public class CommandBinding {
   private String commandId;
   private String scope;
   private String binding;

   public CommandBinding() {}

   public CommandBinding(CommandBinding binding) {
      commandId = binding.commandId;
      scope = binding.scope;
      this.binding = binding.binding;
   }

   public String getCommandId() {
      return commandId;
   }

   public void setCommandId(String commandId) {
      this.commandId = commandId;
   }

   public String getBinding() {
      return binding;
   }

   public void setBinding(String binding) {
      this.binding = binding;
   }

   public String getScope() {
      return scope;
   }

   public void setScope(String scope) {
      this.scope = scope;
   }

   @Override
   public String toString() {
      return getCommandId() + ": binding: " + binding;
   }
}
