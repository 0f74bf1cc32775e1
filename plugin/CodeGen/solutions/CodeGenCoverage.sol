<?xml version="1.0" encoding="UTF-8"?>
<!-- The coverage solution: the reader fills the buffer from the csv files; both table views show it. -->
<solution>
   <processor type="Buffer" name="UnlimitedBuffer" fields="Filename,Function,Line Number,Coverage"/>
   <processor type="TextFileReader" name="TextFileReader" output="UnlimitedBuffer"/>
   <view id="com.ti.dvt.ui.views.table:CodeGen Line Coverage" title="CodeGen Line Coverage"
         buffer="UnlimitedBuffer" columns="Filename,Line Number,Coverage"/>
   <view id="com.ti.dvt.ui.views.table:CodeGen Function Coverage" title="CodeGen Function Coverage"
         buffer="UnlimitedBuffer" columns="Function,Filename,Line Number,Coverage"/>
</solution>
