# Exports each slide of a PowerPoint presentation as <output folder>\Slide<N>.png, through
# PowerPoint's COM interface: the presentation is opened read-only with no window, and
# PowerPoint is closed again at the end. Prints a line a slide; exits 1 with the error on failure.
#
#   powershell.exe -ExecutionPolicy Bypass -File ExportSlides.ps1 <pptx> <output folder>
param(
    [Parameter(Mandatory = $true)][string]$PptxPath,
    [Parameter(Mandatory = $true)][string]$OutputFolder
)

$ErrorActionPreference = 'Stop'
$powerPoint = $null
$presentation = $null
$failed = $false

try
{
    $pptx = (Resolve-Path -LiteralPath $PptxPath).Path
    New-Item -ItemType Directory -Force -Path $OutputFolder | Out-Null
    $outDir = (Resolve-Path -LiteralPath $OutputFolder).Path

    $powerPoint = New-Object -ComObject PowerPoint.Application
    # Open(FileName, ReadOnly = msoTrue, Untitled = msoFalse, WithWindow = msoFalse)
    $presentation = $powerPoint.Presentations.Open( $pptx, -1, 0, 0 )
    $count = $presentation.Slides.Count

    foreach( $slide in $presentation.Slides )
    {
        $name = 'Slide{0}.png' -f $slide.SlideIndex
        $slide.Export( (Join-Path $outDir $name), 'PNG' )
        Write-Output ( 'Exported slide {0} of {1}: {2}' -f $slide.SlideIndex, $count, $name )
    }
}
catch
{
    Write-Output ( 'ExportSlides failed: ' + $_.Exception.Message )
    $failed = $true
}
finally
{
    if( $presentation -ne $null )
    {
        $presentation.Close()
        [void][System.Runtime.InteropServices.Marshal]::ReleaseComObject( $presentation )
    }
    if( $powerPoint -ne $null )
    {
        $powerPoint.Quit()
        [void][System.Runtime.InteropServices.Marshal]::ReleaseComObject( $powerPoint )
    }
    [System.GC]::Collect()
    [System.GC]::WaitForPendingFinalizers()
}

if( $failed )
{
    exit 1
}
exit 0
