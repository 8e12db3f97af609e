/*
 * Builds a Swing panel where the user picks how pasted text is transformed. It holds a text-style
 * combo, nine mutually exclusive radio options, a read-only syntax-highlighting preview and a GO!
 * button. The constructor creates and lays out every component through initComponents, and no
 * listeners are attached in this class. Most component fields are package-private, so other
 * classes in this package can read the selected option, fill the combo, write the preview and
 * react to the button.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv;

import javax.swing.JButton;
import javax.swing.JRadioButton;

public class NewLineReplaceDialog extends javax.swing.JPanel {

    /**
     * The layout is complete when this returns. No radio button is selected yet, because none is
     * set selected and a ButtonGroup starts empty.
     */
    public NewLineReplaceDialog() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All components are instantiated before any is configured, because the GroupLayout calls
        // below refer to these same instances.
        optionButtonGroup = new javax.swing.ButtonGroup();
        introLabel = new org.jdesktop.swingx.JXLabel();
        optionGroup = new org.jdesktop.swingx.JXRadioGroup();
        jPanel1 = new javax.swing.JPanel();
        valuesOption = new javax.swing.JRadioButton();
        headerValuesOption = new javax.swing.JRadioButton();
        whereOption = new javax.swing.JRadioButton();
        unionAllOption = new javax.swing.JRadioButton();
        headedUnionAll = new javax.swing.JRadioButton();
        inOption = new javax.swing.JRadioButton();
        columnwiseOption = new javax.swing.JRadioButton();
        csvOption = new javax.swing.JRadioButton();
        leaveOption = new javax.swing.JRadioButton();
        previewLabel = new org.jdesktop.swingx.JXLabel();
        rTextScrollPane1 = new org.fife.ui.rtextarea.RTextScrollPane();
        previewTextArea = new org.fife.ui.rsyntaxtextarea.RSyntaxTextArea();
        goButton = new javax.swing.JButton();
        textStyle = new javax.swing.JComboBox<>();

        introLabel.setText("How do you want to transform the text?");

        // The options flow left to right and wrap onto further lines when the panel is narrow.
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        // Adding each radio button to optionButtonGroup makes the nine choices exclusive, and the
        // order they are added to jPanel1 sets their on-screen order.
        optionButtonGroup.add(valuesOption);
        valuesOption.setText("VALUES");
        // Only VALUES, IN and Leave like it is turn off the focus rectangle; the other options
        // keep the default focus painting.
        valuesOption.setFocusPainted(false);
        jPanel1.add(valuesOption);

        optionButtonGroup.add(headerValuesOption);
        headerValuesOption.setText("Header values");
        jPanel1.add(headerValuesOption);

        optionButtonGroup.add(whereOption);
        whereOption.setText("WHERE columns");
        jPanel1.add(whereOption);

        optionButtonGroup.add(unionAllOption);
        unionAllOption.setText("UNION ALL");
        jPanel1.add(unionAllOption);

        optionButtonGroup.add(headedUnionAll);
        headedUnionAll.setText("Headed UNION ALL");
        jPanel1.add(headedUnionAll);

        optionButtonGroup.add(inOption);
        inOption.setText("IN");
        inOption.setFocusPainted(false);
        jPanel1.add(inOption);

        optionButtonGroup.add(columnwiseOption);
        columnwiseOption.setText("Column-wise");
        jPanel1.add(columnwiseOption);

        optionButtonGroup.add(csvOption);
        csvOption.setText("CSV list");
        jPanel1.add(csvOption);

        optionButtonGroup.add(leaveOption);
        leaveOption.setText("Leave like it is");
        leaveOption.setFocusPainted(false);
        jPanel1.add(leaveOption);

        // optionGroup holds only jPanel1, which stretches across the full available width.
        javax.swing.GroupLayout optionGroupLayout = new javax.swing.GroupLayout(optionGroup);
        optionGroup.setLayout(optionGroupLayout);
        optionGroupLayout.setHorizontalGroup(
            optionGroupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        // The option row is fixed at 52 pixels high, followed by a flexible gap of up to 6 pixels.
        // Options that wrap beyond that height are not given more room.
        optionGroupLayout.setVerticalGroup(
            optionGroupLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(optionGroupLayout.createSequentialGroup()
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 52, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 6, Short.MAX_VALUE))
        );

        previewLabel.setText("Preview");

        // The preview is read-only. Its 20 columns and 5 rows set its preferred size, and its
        // minimum size is 144 by 84 pixels.
        previewTextArea.setEditable(false);
        previewTextArea.setColumns(20);
        previewTextArea.setRows(5);
        previewTextArea.setMinimumSize(new java.awt.Dimension(144, 84));
        rTextScrollPane1.setViewportView(previewTextArea);

        // goButton is package-private, so a caller can attach the ActionListener that runs the
        // chosen transformation.
        goButton.setText("GO!");

        // Horizontally, the option group and the preview scroll pane span the full width between
        // container gaps. GO! is pushed to the right edge by a flexible leading gap. The intro
        // label is fixed at 208 pixels with the style combo fixed at 149 beside it, and the
        // preview label sits under them. A trailing gap of up to 129 pixels absorbs spare width.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(optionGroup, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(rTextScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(goButton))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(previewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(introLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 208, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(textStyle, javax.swing.GroupLayout.PREFERRED_SIZE, 149, javax.swing.GroupLayout.PREFERRED_SIZE)))
                        .addGap(0, 129, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the intro label, 26 pixels high, and the combo share a baseline, then come
        // the options and the preview label with no gap between them. The scroll pane, preferred
        // at 214 pixels, takes any extra height, and GO! sits above a fixed 17-pixel bottom
        // margin.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(introLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 26, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(textStyle, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(optionGroup, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, 0)
                .addComponent(previewLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rTextScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 214, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(goButton)
                .addGap(17, 17, 17))
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration//GEN-BEGIN:variables
    JRadioButton columnwiseOption;
    /**
     * Each radio field stands for one transformation choice, and the selected one is read by
     * checking isSelected or the group selection.
     */
    JRadioButton csvOption;
    JButton goButton;
    JRadioButton headedUnionAll;
    JRadioButton headerValuesOption;
    JRadioButton inOption;
    private org.jdesktop.swingx.JXLabel introLabel;
    private javax.swing.JPanel jPanel1;
    JRadioButton leaveOption;
    /**
     * getSelection on this group reveals which of the nine options is chosen.
     */
    javax.swing.ButtonGroup optionButtonGroup;
    org.jdesktop.swingx.JXRadioGroup optionGroup;
    private org.jdesktop.swingx.JXLabel previewLabel;
    /**
     * The preview is written from outside this class, since the user cannot edit it.
     */
    org.fife.ui.rsyntaxtextarea.RSyntaxTextArea previewTextArea;
    private org.fife.ui.rtextarea.RTextScrollPane rTextScrollPane1;
    /**
     * The combo is created empty and typed to TextStyle, so it only accepts TextStyle items once
     * filled.
     */
    javax.swing.JComboBox<TextStyle> textStyle;
    JRadioButton unionAllOption;
    JRadioButton valuesOption;
    JRadioButton whereOption;
    // End of variables declaration//GEN-END:variables
}
