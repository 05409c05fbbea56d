/*
 * Holds a function name with a case flag and an optional argument formula. It resolves that name
 * either to a loaded FormulaFunction or to a NameEntry on a sheet. configure stores the name and
 * resolves it at once. copy carries over the name, the flag and the arguments but clears function,
 * so a copy has to be resolved again before use.
 */
package formula2;

import com.mirafen.CellSpan;

class FunctionLookup extends com.mirafen.util.IndexedNode
{
  public final com.mirafen.util.Copyable duplicate2(com.mirafen.util.Scope paramScope) {
    FunctionLookup functionLookup = new FunctionLookup();
    functionLookup.copy(this, paramScope);
    return functionLookup;
  }

  public final int compareWith(com.mirafen.util.BaseValue baseValue, com.mirafen.util.Scope paramScope) {
    FunctionLookup fLookup = (FunctionLookup)baseValue;

    // Returns 0 when equal and 1 otherwise, never a negative value, so this is an equality test
    // rather than an ordering. Names are compared ignoring case.
    return (this.className.equalsIgnoreCase(fLookup.className)) && (this.caseSensitive == fLookup.caseSensitive) ? 0 : 1;
  }

  public final void copy(com.mirafen.util.BaseValue baseValue, com.mirafen.util.Scope sheetScope) {
    FunctionLookup fLookup = (FunctionLookup)baseValue;
    this.caseSensitive = fLookup.caseSensitive;
    this.function = null;
    this.className = fLookup.className;
    // The scope must be a CellSpan, because the argument formula copies itself against it.
    this.arguments = (fLookup.arguments == null ? null : fLookup.arguments.copy((CellSpan)sheetScope));
  }

  String className;
  com.mirafen.NameEntry function;
  boolean caseSensitive;
  Formula2 arguments;
  FormulaFunction loaded;

  final void configure(String className, boolean caseSensitive, ExternalRef ref)
  {
    this.className = className;
    this.caseSensitive = caseSensitive;
    resolve(ref);
  }

  final void resolve(ExternalRef reference)
  {
    int i;
    // The name is looked up at most twice. After a first miss the class is instantiated by name
    // and the lookup is retried. isLocal is set on the shared reference before instantiating, so
    // later calls with the same reference skip that step. Any failure while loading ends the
    // search and leaves loaded null.
    if (reference.isExternal) {
      i = 1;
      // instantiating the class once gives it the chance to register itself
      while (i <= 2) {
        this.loaded = FormulaFunction.lookup(this.className);
        if (this.loaded != null)
          break;
        if (reference.isLocal)
          break;
        try {
          reference.isLocal = true;
          Class.forName(this.className).newInstance();
          i += 1;
        } catch (Throwable t) {
          break;
        }
      }
    } else
      this.function = (reference.sheet == null ? null : reference.sheet.findOrAddReferer(this.className));
  }
}
