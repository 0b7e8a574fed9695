[{"ID":1,"Server":"files.dlhost-b.example"},{"ID":2,"Server":"mirror.dlhost-a.example"}]
