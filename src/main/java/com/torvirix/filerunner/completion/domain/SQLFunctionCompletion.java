/*
 * Function completion whose parameter list is rebuilt from the object's declared parameters, each
 * paired by position with the name and description of an optional "doc" entry. The summary puts
 * the doc description as HTML before the inherited summary. The name and replacement text use the
 * unquoted object name, with the schema prefix when appendSchema is set.
 */
package com.torvirix.filerunner.completion.domain;

import com.torvirix.filerunner.core.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.ParameterizedCompletion;

public class SQLFunctionCompletion extends SQLBaseFunctionCompletion {

    private String longDesc;

    public SQLFunctionCompletion(CompletionProvider provider, SQLObject object, Icon icon, int relevance, boolean appendSchema) {
        super(provider, object, icon, relevance, appendSchema);
        // The short description shows the quoted name, while getName and getReplacementText use
        // the raw name.
        setShortDescription(object.getContext().getQuotedIdentifier(object.getName()));
        setIcon(icon);
        setRelevance(relevance);

        FunctionDocX doc = object.getCustomProperty("doc");
        if (doc != null) {
            // Newlines are converted here already, so the second replace in getSummary finds none.
            longDesc = doc.getDescription().replace("\n", "<br>");
        }

        int paramCount = 0;
        List<FunctionArgs> args = doc != null ? doc.getArgs() : Collections.emptyList();

        for(int i = 0; i < args.size(); i++) {
            if (getParamCount() > i) {
                FunctionArgs arg = args.get(i);
                getParam(i).setDescription(arg.getDescription());
            }
        }

        List<ParameterizedCompletion.Parameter> params = new ArrayList<>();

        // Parameters with an empty name are skipped and do not advance paramCount, so doc args
        // pair only with named parameters. For example, parameters "" and "@a" give "@a" doc arg
        // 0.
        for (ISQLColumn so : object.getParameters()) {
            if (so.getName().length() == 0)
                continue;

            // Extra doc args are ignored. Parameters beyond the doc args get null for both the
            // alternative name and the description.
            params.add(createParamFromParameter(so,
                    args.size() > paramCount ? args.get(paramCount).getName() : null,
                    args.size() > paramCount ? args.get(paramCount).getDescription() : null));
            paramCount++;
        }

        setParams(params);
    }

    /**
     * Builds an SQLParam from the column's type, default and output flag plus three custom
     * properties. PARAMETER_OPTIONAL and PARAMETER_VARARG default to false when absent, and Extra
     * defaults to null.
     */
    private SQLParam createParamFromParameter(ISQLColumn sox, String alternativeName, String desc) {
        return new SQLParam.SQLParamBuilder(sox.getType(), StringUtils.isBlank(alternativeName, sox.getName()))
                .defaultValue(sox.getDefault())
                .output(sox.isOutput())
                .optional(sox.getCustomProperty("PARAMETER_OPTIONAL", false))
                .variadic(sox.getCustomProperty("PARAMETER_VARARG", false))
                .extra(sox.getCustomProperty("Extra", null))
                .description(desc)
                .build();
    }

    @Override
    public String getSummary() {
        return (longDesc != null ? longDesc.replace("\n", "<br>") + "<br><br>" : "") + super.getSummary();
    }

    @Override
    public String getName() {
        return object.getName();
    }

    @Override
    public String getReplacementText() {
        // Needs a non-null schema name. An empty one yields the bare name, while "dbo" with "fn"
        // gives "dbo.fn".
        return appendSchema && !object.getSchemaName().isEmpty() ? object.getSchemaName() + "." + object.getName() : object.getName();
    }
}
