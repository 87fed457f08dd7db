@echo off
rem Runs the web portal from its root on the given java.exe, handing it the deployspot root.
rem The portal serves <portal root>\rsrc, so its web root is <portal root>\rsrc\web.
rem   runportal.bat <portal root> <deployspot root> <java.exe>
cd /d "%~1"
"%~3" -Ddeployspot.root="%~2" -jar "%~1\portal.jar"
